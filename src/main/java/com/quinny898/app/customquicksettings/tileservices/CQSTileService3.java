/*
 * Tile slot 3; BaseTileService parses the 3 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService3 extends BaseTileService {}
