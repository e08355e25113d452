/*
 * Tile slot 12; BaseTileService parses the 12 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService12 extends BaseTileService {}
