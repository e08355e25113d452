/*
 * Tile slot 2; BaseTileService parses the 2 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService2 extends BaseTileService {}
