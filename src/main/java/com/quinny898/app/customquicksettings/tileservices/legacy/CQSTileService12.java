/*
 * Legacy slot 12; name gives CUSTOMTILE12 and notification id 112.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService12 extends LegacyTileService {}
