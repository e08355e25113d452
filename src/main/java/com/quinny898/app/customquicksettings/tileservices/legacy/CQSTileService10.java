/*
 * Legacy slot 10; name gives CUSTOMTILE10 and notification id 110.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService10 extends LegacyTileService {}
