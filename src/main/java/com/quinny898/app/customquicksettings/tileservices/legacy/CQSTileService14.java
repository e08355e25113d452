/*
 * Legacy slot 14; name gives CUSTOMTILE14 and notification id 114.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService14 extends LegacyTileService {}
