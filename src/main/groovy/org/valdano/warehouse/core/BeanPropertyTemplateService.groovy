package org.valdano.warehouse.core

/**
 * Names the placeholder paths that label templates may use when they are rendered.
 */
class BeanPropertyTemplateService {

    /**
     * A dotted property path whose names may carry index suffixes, e.g. product.name or items[0].name
     */
    static final String PROPERTY_PATH = /[A-Za-z_]\w*(\[\d+\])*(\.[A-Za-z_]\w*(\[\d+\])*)*/

    /**
     * The names that are bound when a label is rendered
     */
    static final Set<String> ALLOWED_BINDING_NAMES = ["product", "items"] as Set<String>
}
