/*
 * Tile slot 5; BaseTileService parses the 5 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService5 extends BaseTileService {}
