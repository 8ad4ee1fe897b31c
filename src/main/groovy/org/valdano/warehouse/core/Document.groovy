package org.valdano.warehouse.core

import grails.gorm.annotation.Entity

/**
 * A document stored in the database, such as a label template.
 */
@Entity
class Document {
    String name
    String documentNumber
    byte[] fileContents
    DocumentType documentType

    static constraints = {
        documentNumber nullable: true
        fileContents nullable: true
    }

    static mapping = {
        // The column holds a whole template file
        fileContents sqlType: 'blob'
    }
}
