/*
 * Tile slot 8; BaseTileService parses the 8 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService8 extends BaseTileService {}
