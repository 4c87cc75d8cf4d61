/*
 * Loads a vertex and fragment shader pair from the booklinggear resources, links them into one
 * program and lets GUI code bind it and set uniforms. bind hooks this object to each new resource
 * manager it sees, and func_110549_a does the loading, so the program is rebuilt when that runs
 * again. Uniform locations are looked up by name once per load and cached, and every float setter
 * reuses one four-float buffer instead of allocating.
 */
package com.galvevo.booklinggear.util.screen;

import com.galvevo.booklinggear.BooklingGear;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

import org.apache.commons.io.IOUtils;
import org.lwjgl.BufferUtils;

/** A small GUI shader wrapper with typed uniform updates that reuse buffers instead of allocating per call. */
public final class GuiShader implements IResourceManagerReloadListener {
    /**
     * Base name of both sources, shaders/core/<name>.vsh and .fsh.
     */
    private final String name;
    private final FloatBuffer floats = BufferUtils.createFloatBuffer(4);
    private final IntBuffer integers = BufferUtils.createIntBuffer(1);
    /**
     * Also caches negative locations, so a missing name is not queried again; cleared on each
     * reload.
     */
    private final Map<String, Integer> uniforms = new HashMap<>();
    /**
     * The manager last seen by bind; a different one triggers registration or a direct load.
     */
    private IResourceManager manager;
    /**
     * Zero means no usable program: never loaded, skipped, or the last load failed.
     */
    private int program;
    /**
     * Advances on every func_110549_a call, even when loading is skipped or fails, so a changed
     * value shows a reload happened.
     */
    private int revision;

    public GuiShader(String name) {
        this.name = name;
    }

    /**
     * Returns true only after the loaded program has been passed to func_153161_d.
     */
    public boolean bind() {
        if (!OpenGlHelper.field_148824_g) return false;
        IResourceManager current = Minecraft.func_71410_x().func_110442_L();
        if (manager != current) {
            manager = current;
            // A reloadable manager gets this object as a listener; any other manager is loaded
            // from directly, once, since it then matches manager.
            if (current instanceof IReloadableResourceManager) {
                ((IReloadableResourceManager)current).func_110542_a(this);
            } else {
                func_110549_a(current);
            }
        }
        if (program == 0) return false;
        OpenGlHelper.func_153161_d(program);
        return true;
    }

    public int revision() {
        return revision;
    }

    public void uniform(String name, float first) {
        int location = location(name);
        // A name the program doesn't expose yields a negative location and the call does nothing.
        if (location < 0) return;
        floats.clear();
        floats.put(first).flip();
        OpenGlHelper.func_153168_a(location, floats);
    }

    public void uniform(String name, float first, float second) {
        int location = location(name);
        if (location < 0) return;
        floats.clear();
        floats.put(first).put(second).flip();
        OpenGlHelper.func_153177_b(location, floats);
    }

    public void uniform(String name, float first, float second, float third) {
        int location = location(name);
        if (location < 0) return;
        floats.clear();
        floats.put(first).put(second).put(third).flip();
        OpenGlHelper.func_153191_c(location, floats);
    }

    public void uniform(String name, float first, float second, float third, float fourth) {
        int location = location(name);
        if (location < 0) return;
        floats.clear();
        floats.put(first).put(second).put(third).put(fourth).flip();
        OpenGlHelper.func_153159_d(location, floats);
    }

    /**
     * Lengths 1 to 4 pick the matching setter; an empty array reaches the default and throws
     * IllegalArgumentException, while more than four values overflow the four-float buffer and
     * throw BufferOverflowException before the switch.
     */
    public void uniform(String name, float... values) {
        int location = location(name);
        if (location < 0) return;
        floats.clear();
        floats.put(values).flip();
        switch (values.length) {
            case 1:
                OpenGlHelper.func_153168_a(location, floats);
                break;
            case 2:
                OpenGlHelper.func_153177_b(location, floats);
                break;
            case 3:
                OpenGlHelper.func_153191_c(location, floats);
                break;
            case 4:
                OpenGlHelper.func_153159_d(location, floats);
                break;
            default:
                throw new IllegalArgumentException("Invalid GUI shader uniform size");
        }
    }

    public void sampler(String name, int unit) {
        int location = location(name);
        if (location < 0) return;
        integers.clear();
        integers.put(unit).flip();
        OpenGlHelper.func_153181_a(location, integers);
    }

    /**
     * Queried against the current program at most once per name until the next reload clears the
     * map.
     */
    private int location(String name) {
        return uniforms.computeIfAbsent(name, key -> OpenGlHelper.func_153194_a(program, key));
    }

    @Override
    public void func_110549_a(IResourceManager resources) {
        // The old program is handed to func_153187_e and the state reset first, so a failed reload
        // leaves program 0 rather than the previous one.
        if (program != 0) OpenGlHelper.func_153187_e(program);
        program = 0;
        revision++;
        uniforms.clear();
        // When OpenGlHelper.field_148824_g is false the reset and revision bump still happen, but
        // nothing is compiled.
        if (!OpenGlHelper.field_148824_g) return;

        int vertex = 0;
        int fragment = 0;
        int linked = 0;
        try {
            vertex = compile(resources, "vsh", OpenGlHelper.field_153209_q);
            fragment = compile(resources, "fsh", OpenGlHelper.field_153210_r);
            linked = OpenGlHelper.func_153183_d();
            if (linked == 0) throw new IOException("Could not create GUI shader " + name);
            OpenGlHelper.func_153178_b(linked, vertex);
            OpenGlHelper.func_153178_b(linked, fragment);
            OpenGlHelper.func_153179_f(linked);
            // A zero status from func_153175_a turns the trimmed string from func_153166_e into
            // the exception message.
            if (OpenGlHelper.func_153175_a(linked, OpenGlHelper.field_153207_o) == 0) {
                throw new IOException(OpenGlHelper.func_153166_e(linked, 32768).trim());
            }
            program = linked;
            // Zeroing linked after it moves into program keeps the finally block from passing the
            // live program to func_153187_e.
            linked = 0;
        } catch (IOException | RuntimeException e) {
            BooklingGear.LOGGER.warn("Could not load GUI shader {}", name, e);
        } finally {
            // Runs whatever the outcome: each created shader object goes to func_153180_a, and a
            // program that never reached the field goes to func_153187_e.
            if (vertex != 0) OpenGlHelper.func_153180_a(vertex);
            if (fragment != 0) OpenGlHelper.func_153180_a(fragment);
            if (linked != 0) OpenGlHelper.func_153187_e(linked);
        }
    }

    /**
     * Returns a compiled shader object or throws; a shader failing its status check is handed to
     * func_153180_a before the exception, so the caller's variables only ever hold shaders that
     * compiled.
     */
    private int compile(IResourceManager resources, String extension, int type) throws IOException {
        ResourceLocation location = new ResourceLocation("booklinggear", "shaders/core/" + name + "." + extension);
        byte[] source;
        // try-with-resources closes the resource even when reading it throws.
        try (IResource resource = resources.func_110536_a(location)) {
            source = IOUtils.toByteArray(resource.func_110527_b());
        }
        // LWJGL calls take direct buffers, so the bytes are copied into one sized exactly to the
        // source.
        ByteBuffer buffer = BufferUtils.createByteBuffer(source.length);
        buffer.put(source).flip();
        int shader = OpenGlHelper.func_153195_b(type);
        if (shader == 0) throw new IOException("Could not create GUI shader " + location);
        OpenGlHelper.func_153169_a(shader, buffer);
        OpenGlHelper.func_153170_c(shader);
        if (OpenGlHelper.func_153157_c(shader, OpenGlHelper.field_153208_p) != 0) return shader;
        String error = OpenGlHelper.func_153158_d(shader, 32768).trim();
        OpenGlHelper.func_153180_a(shader);
        throw new IOException("Could not compile " + location + ": " + error);
    }
}
