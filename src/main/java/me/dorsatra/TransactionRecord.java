/*
 * Holds one transaction entry: its owner, type, amount, other party, description and creation
 * time.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.util.UUID;

record TransactionRecord(UUID ownerUuid, String type, BigDecimal amount, UUID otherUuid, String otherName, String description, long createdAt) {
}
