/*
 * Keeps the UserMetadata given at construction and exposes no members.
 */
package diagnostics

import metadata.UserMetadata

internal class UserMetadataHolder(private val userMetadata: UserMetadata) {
}
