/*
 * Plain holder for a site's id and name, plus optional attributes and geometry.
 */
package com.esri.indoors.models

import com.esri.arcgisruntime.geometry.Geometry

class Site(val siteId: String, val siteName: String, val attributes: Map<String, Any>?, val geometry: Geometry?)
