/*
 * Mutable value record holding two nullable strings, a data source and an app source, with
 * equality by value.
 */
package co.dalnorex.terra.googlefit.models

data class Source(var dataSource:String?,var appSource:String?)
