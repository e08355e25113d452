/*
 * Tile slot 18; BaseTileService parses the 18 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService18 extends BaseTileService {}
