/*
 * Function object that returns PortalManager.Holder.INSTANCE on every call.
 */
package com.esri.indoors.managers

object PortalInstanceProvider : () -> PortalManager { override fun invoke(): PortalManager = PortalManager.Holder.INSTANCE }
