package com.esri.indoors.managers

/**
 * A workspace (hotel) result of the map manager's hotel lookup. The lookup only hands these on,
 * so the class holds nothing of its own.
 */
class HotelWorkspace
