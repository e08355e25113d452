/*
 * Tile slot 6; BaseTileService parses the 6 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService6 extends BaseTileService {}
