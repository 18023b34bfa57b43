/*
 * Exit outcomes of a Jira configuration check, each mapping one detail string to a user-facing
 * message.
 */
package com.r3.enm.nsdefaults

enum class JiraValidateExitFlags(val msg: (String) -> String) {
    /**
     * UnknownError yields an empty message and discards whatever detail it is given.
     */
    OK({ "" }), UnknownError({ "" }),
    NotConfiguredAsDoorman({ "Jira configuration cannot be verified without doorman configuration" }),
    JiraNotConfigured({ "Jira configuration cannot be verified if it isn't configured" }),
    /**
     * Only InvalidUrl, InvalidUser and InvalidProject embed their argument: for example,
     * InvalidUser given "bob" produces "Invalid user bob".
     */
    InvalidUrl({ url -> "Unknown url specified as Jira Host - $url" }),
    InvalidUser({ user -> "Invalid user $user" }),
    InvalidPassword({ "Invalid password or user needs to enter CAPTCHA" }),
    InvalidProject({ project -> "Invalid project $project" })
}
