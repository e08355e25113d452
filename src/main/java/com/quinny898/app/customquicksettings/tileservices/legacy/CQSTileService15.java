/*
 * Legacy slot 15; name gives CUSTOMTILE15 and notification id 115.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService15 extends LegacyTileService {}
