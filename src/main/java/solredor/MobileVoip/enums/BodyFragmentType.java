/*
 * Holds one constant, so any value of this type is DebugSettings or null.
 */
package solredor.MobileVoip.enums;

/**
 * The kind of body (detail) screen a fragment is.
 */
public enum BodyFragmentType {
    DebugSettings
}
