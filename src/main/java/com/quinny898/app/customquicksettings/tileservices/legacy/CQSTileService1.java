/*
 * Legacy slot 1; name gives CUSTOMTILE1 and notification id 101.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService1 extends LegacyTileService {}
