package com.r3.enm.services.identitymanager.workflow

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

import java.util.UUID

/**
 * Exception is thrown when auto enrolment feature is not enabled for a private network.
 */
class PrivateNetworkAutoEnrollmentNotAllowed(privateNetworkId : UUID)
    : EnterpriseNetworkManagerException("Auto enrolment feature is not enabled for private network ${privateNetworkId}")
