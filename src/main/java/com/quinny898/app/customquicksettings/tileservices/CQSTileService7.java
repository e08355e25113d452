/*
 * Tile slot 7; BaseTileService parses the 7 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService7 extends BaseTileService {}
