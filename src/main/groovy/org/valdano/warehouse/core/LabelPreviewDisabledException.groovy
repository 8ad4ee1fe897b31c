/*
 * Defines an unchecked exception signalling that label previews are switched off by server
 * configuration.
 */
package org.valdano.warehouse.core

/**
 * Thrown when a label preview is requested while label previews are turned off
 * on this server (openboxes.barcode.labelaryApi.enabled is false).
 */
class LabelPreviewDisabledException extends RuntimeException {
    LabelPreviewDisabledException() {
        // The message is fixed, so callers pass nothing.
        super('Label previews are turned off on this server (openboxes.barcode.labelaryApi.enabled is false).')
    }
}
