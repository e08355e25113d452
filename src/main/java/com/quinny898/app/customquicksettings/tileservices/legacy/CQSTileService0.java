/*
 * Legacy slot 0; name gives CUSTOMTILE0 and notification id 100.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService0 extends LegacyTileService {}
