/*
 * Legacy slot 16; name gives CUSTOMTILE16 and notification id 116.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService16 extends LegacyTileService {}
