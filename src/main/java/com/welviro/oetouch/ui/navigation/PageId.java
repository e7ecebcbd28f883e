/*
 * Identifies each navigable page. Other marks pages pushed directly instead of opened from a
 * registry entry.
 */
package com.welviro.oetouch.ui.navigation;

/**
 * Unique id for view pages
 */
public enum PageId {
    Home,
    Promos,
    Shop,
    Cart,
    Branches,
    Groups,
    ReorderPad,
    QuickPad,
    Account,
    Photos,
    Videos,
    Help,
    Logout,
    Approval,
    Settings,
    Other
}
