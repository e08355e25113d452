/*
 * Tile slot 10; BaseTileService parses the 10 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService10 extends BaseTileService {}
