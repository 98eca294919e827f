/* Stand-in for OHealth's workout row (a host program's class): a data row with its sport mode. */
package com.heytap.databaseengine.model;

public class OneTimeSport extends DataRecord {
}
