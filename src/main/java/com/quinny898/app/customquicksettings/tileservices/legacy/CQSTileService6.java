/*
 * Legacy slot 6; name gives CUSTOMTILE6 and notification id 106.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService6 extends LegacyTileService {}
