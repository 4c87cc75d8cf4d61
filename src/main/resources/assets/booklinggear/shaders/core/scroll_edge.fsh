#version 150

// Bottom and top edge of the list, in window pixels from the bottom of the window.
uniform vec2 ListEdges;
// How far the glow reaches into the list, in window pixels.
uniform float EffectDepth;
uniform float Time;
// Glow at the top edge (scrolling up) and at the bottom edge (scrolling down), 0 to 1.
uniform float UpStrength;
uniform float DownStrength;

out vec4 fragColor;

// A bright line at the edge and a glow that fades over EffectDepth; nothing outside the list.
float edgeGlow(float depth, float strength) {
    if (depth < 0.0) {
        return 0.0;
    }
    float fade = 1.0 - clamp(depth / EffectDepth, 0.0, 1.0);
    float line = depth < 1.0 ? 0.4 : 0.0;
    return strength * (0.5 * fade * fade + line);
}

void main() {
    float y = gl_FragCoord.y;
    float glow = edgeGlow(ListEdges.y - y, UpStrength) + edgeGlow(y - ListEdges.x, DownStrength);
    float shimmer = 0.85 + 0.15 * sin(gl_FragCoord.x * 0.05 + Time * 3.0);
    fragColor = vec4(1.0, 0.933, 0.733, clamp(glow * shimmer, 0.0, 1.0));
}
