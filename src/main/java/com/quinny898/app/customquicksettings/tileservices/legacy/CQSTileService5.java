/*
 * Legacy slot 5; name gives CUSTOMTILE5 and notification id 105.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService5 extends LegacyTileService {}
