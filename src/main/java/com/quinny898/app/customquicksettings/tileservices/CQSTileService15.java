/*
 * Tile slot 15; BaseTileService parses the 15 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService15 extends BaseTileService {}
