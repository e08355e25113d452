/*
 * Tile slot 0; BaseTileService parses the 0 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService0 extends BaseTileService {}
