/*
 * Lists the navigation tab kinds a fragment can report; Settings is the only one.
 */
package solredor.MobileVoip.enums;

/**
 * The navigation tab a fragment belongs to.
 */
public enum TabFragmentType {
    Settings
}
