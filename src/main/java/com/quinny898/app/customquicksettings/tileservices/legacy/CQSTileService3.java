/*
 * Legacy slot 3; name gives CUSTOMTILE3 and notification id 103.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService3 extends LegacyTileService {}
