package com.r3.enm.nsrepository.exception

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * A repository could not read or write what was asked.
 */
class RepositoryException(message: String) : EnterpriseNetworkManagerException(message)
