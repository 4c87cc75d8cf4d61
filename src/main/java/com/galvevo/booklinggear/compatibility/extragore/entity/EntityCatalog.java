/*
 * Holds a list of entity ids with display names, sorted by id and free of duplicates, and filters
 * it with a word search. snapshot builds it on the client from the entity registry, keeping types
 * with default attributes except armor stands. The constructor keeps the first entry for each id.
 * name looks up the display name for a single id and returns null when the id does not parse or is
 * not registered.
 */
package com.galvevo.booklinggear.compatibility.extragore.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

final class EntityCatalog {
	record Entry(String id, String name) {
		Entry {
			Objects.requireNonNull(id, "id");
			Objects.requireNonNull(name, "name");
		}
	}

	private final List<Entry> entries;

	EntityCatalog(List<Entry> entries) {
		// The TreeMap orders entries by id, and putIfAbsent keeps the first entry for each id. For
		// example, entries b, a and a second b give a, b, with the first b kept.
		Map<String, Entry> unique = new TreeMap<>();
		for (Entry entry : entries) {
			unique.putIfAbsent(entry.id(), entry);
		}
		this.entries = List.copyOf(unique.values());
	}

	@OnlyIn(Dist.CLIENT)
	static String name(String id) {
		ResourceLocation key = ResourceLocation.tryParse(id);
		// Unparsable and unregistered ids both give null, and callers treat null as "no built-in
		// name".
		if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
			return null;
		}
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
		return type == null ? null : type.getDescription().getString();
	}

	@OnlyIn(Dist.CLIENT)
	static EntityCatalog snapshot() {
		List<Entry> entries = new ArrayList<>();
		for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
			ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
			// Types with default attributes, except armor stands.
			if (id != null && type != EntityType.ARMOR_STAND
				&& DefaultAttributes.hasSupplier(type)) {
				entries.add(new Entry(id.toString(), type.getDescription().getString()));
			}
		}
		return new EntityCatalog(entries);
	}

	List<Entry> entries() { return entries; }

	List<Entry> search(String query) {
		List<String> terms = new ArrayList<>();
		// Splits on any Unicode whitespace. An entry matches only if every term appears in its
		// lowercased "name id" text; for example "zom vill" matches "Zombie Villager
		// minecraft:zombie_villager".
		for (String term : query.toLowerCase(Locale.ROOT).split("(?U)\\s+")) {
			if (!term.isEmpty()) {
				terms.add(term);
			}
		}
		if (terms.isEmpty()) {
			// A blank query returns the whole catalog list itself.
			return entries;
		}
		List<Entry> matches = new ArrayList<>();
		for (Entry entry : entries) {
			String search = (entry.name() + " " + entry.id()).toLowerCase(Locale.ROOT);
			boolean matched = true;
			for (String term : terms) {
				if (!search.contains(term)) {
					matched = false;
					break;
				}
			}
			if (matched) {
				matches.add(entry);
			}
		}
		return List.copyOf(matches);
	}
}
