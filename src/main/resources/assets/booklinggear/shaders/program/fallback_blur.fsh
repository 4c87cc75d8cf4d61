#version 150

uniform sampler2D DiffuseSampler;

uniform vec2 InSize;
// The blur direction: (1, 0) for the horizontal pass, (0, 1) for the vertical one.
uniform vec2 BlurDir;
// Texels taken on each side of the centre.
uniform float Radius;

in vec2 texCoord;

out vec4 fragColor;

// A box blur along BlurDir.
void main() {
    vec2 texel = BlurDir / InSize;
    vec3 sum = vec3(0.0);
    float count = 0.0;
    for (float offset = -Radius; offset <= Radius; offset += 1.0) {
        sum += texture(DiffuseSampler, texCoord + texel * offset).rgb;
        count += 1.0;
    }
    fragColor = vec4(sum / count, 1.0);
}
