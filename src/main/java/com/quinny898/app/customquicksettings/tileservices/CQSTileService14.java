/*
 * Tile slot 14; BaseTileService parses the 14 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService14 extends BaseTileService {}
