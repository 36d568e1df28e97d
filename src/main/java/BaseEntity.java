/**
 * Abstract base type with no members, so subclasses inherit no fields or behaviour from it.
 */
abstract class BaseEntity {
}
