/*
 * Tile slot 11; BaseTileService parses the 11 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService11 extends BaseTileService {}
