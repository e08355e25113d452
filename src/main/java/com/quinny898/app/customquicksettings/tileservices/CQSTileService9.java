/*
 * Tile slot 9; BaseTileService parses the 9 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService9 extends BaseTileService {}
