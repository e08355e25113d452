/*
 * Tile slot 16; BaseTileService parses the 16 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService16 extends BaseTileService {}
