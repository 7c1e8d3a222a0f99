// Stand-in for the host's writable data object: a DataObject to fill with rows to add.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
