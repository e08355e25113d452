/*
 * Legacy slot 2; name gives CUSTOMTILE2 and notification id 102.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService2 extends LegacyTileService {}
