/*
 * Tile slot 17; BaseTileService parses the 17 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService17 extends BaseTileService {}
