/*
 * Tile slot 4; BaseTileService parses the 4 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService4 extends BaseTileService {}
