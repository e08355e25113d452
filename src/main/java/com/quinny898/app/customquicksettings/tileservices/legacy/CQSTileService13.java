/*
 * Legacy slot 13; name gives CUSTOMTILE13 and notification id 113.
 */
package com.quinny898.app.customquicksettings.tileservices.legacy;

public class CQSTileService13 extends LegacyTileService {}
