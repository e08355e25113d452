/*
 * Tile slot 13; BaseTileService parses the 13 from this name.
 */
package com.quinny898.app.customquicksettings.tileservices;

public class CQSTileService13 extends BaseTileService {}
