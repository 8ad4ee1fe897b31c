package org.valdano.warehouse.core

import grails.gorm.annotation.Entity

/**
 * A type of stored document, identified by its code.
 */
@Entity
class DocumentType {
    DocumentCode documentCode
}
