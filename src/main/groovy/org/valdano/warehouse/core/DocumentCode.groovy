package org.valdano.warehouse.core

/**
 * What kind of document a DocumentType holds; ZEBRA_TEMPLATE marks the label templates.
 */
enum DocumentCode {
    ZEBRA_TEMPLATE,
    IMAGE
}
