/*
 * Suffixes the converter accepts, matched by enum name against upper-cased suffixes.
 */
package com.elranex.eap.util.image;

public enum ImageFormat {
    TIFF, TIF, PNG
}
