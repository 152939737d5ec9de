// Stand-in for the Health Connect client library (androidx.health.connect.client): responses.
package androidx.health.connect.client.response

import androidx.health.connect.client.records.Record

/** One page of records; [pageToken] asks for the next page, null on the last one. */
class ReadRecordsResponse<T : Record> internal constructor(val records: List<T>, val pageToken: String?)

class InsertRecordsResponse internal constructor(val recordIdsList: List<String>)
