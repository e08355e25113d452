/*
 * Tile slot 1; BaseTileService parses the 1 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService1 extends BaseTileService {}
