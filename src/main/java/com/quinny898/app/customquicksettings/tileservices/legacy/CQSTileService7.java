/*
 * Legacy slot 7; name gives CUSTOMTILE7 and notification id 107.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService7 extends LegacyTileService {}
