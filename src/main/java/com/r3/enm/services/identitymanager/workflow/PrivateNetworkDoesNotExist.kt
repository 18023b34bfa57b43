/*
 * Exception whose message names the private network ID that could not be found.
 */
package com.r3.enm.services.identitymanager.workflow

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

import java.util.UUID

class PrivateNetworkDoesNotExist(privateNetworkId : UUID) : EnterpriseNetworkManagerException("Unknown Private Network: $privateNetworkId")
