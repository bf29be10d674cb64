package com.obvalin.activities

/**
 * Declining a freelance task is answered as accepting one is (ChangeJobStatusCallback): the task
 * leaves the open list and the server's message is shown.
 */
typealias DeclineJobCallback = ChangeJobStatusCallback
