package com.welviro.oetouch.model;

/**
 * How far the user may change product groups: ViewOnly allows no changes, CanCreateNew allows new
 * groups of one's own. A null status leaves groups unrestricted.
 */
public enum GroupViewOnlyStatus {
    ViewOnly,
    CanCreateNew
}
