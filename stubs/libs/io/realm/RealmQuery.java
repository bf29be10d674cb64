// Stand-in for Realm Java's RealmQuery (io.realm:realm-android-library): conditions on fields
// by name, joined by AND, with or() starting an alternative group, as Realm reads them.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, String.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, Boolean.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, null, Objects::nonNull);
    }

    public RealmQuery<E> or() {
        if (groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmResults<E> findAll() {
        if (groups.size() > 1 && groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        }
        // Matches are gathered once, when findAll runs and they stay as found, whereas Realm's own
        // findAll gives live results that update as the Realm changes.
        return new RealmResults<>(store, store.find(clazz, row -> groups.stream()
                .anyMatch(group -> group.stream().allMatch(condition -> condition.test(row)))));
    }

    public E findFirst() {
        RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> add(String fieldName, Class<?> valueType, Predicate<Object> test) {
        Field field = Realm.Store.field(clazz, fieldName);
        Class<?> fieldType = field.getType() == boolean.class ? Boolean.class : field.getType();
        if (valueType != null && fieldType != valueType) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is of type "
                    + field.getType().getSimpleName() + ", not " + valueType.getSimpleName() + ".");
        }
        groups.get(groups.size() - 1).add(row -> {
            try {
                return test.test(field.get(row));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        return this;
    }
}
