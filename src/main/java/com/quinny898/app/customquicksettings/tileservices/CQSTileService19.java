/*
 * Tile slot 19; BaseTileService parses the 19 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService19 extends BaseTileService {}
