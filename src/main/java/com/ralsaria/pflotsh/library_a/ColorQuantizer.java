/*
 * Builds a 256-colour palette from packed RGB bytes by training 256 neurons, each a row of red,
 * green, blue and index. quantize runs the steps in the order they need: learn samples pixels and
 * pulls the nearest biased neuron and its row neighbours toward each sample in a 4-bit fixed-point
 * scale, unbiasNetwork scales back to 0..255 and numbers the neurons, buildIndex sorts rows by
 * green and fills netIndex, and getColorMap emits colours in neuron-number order. findNearestIndex
 * maps a colour to a palette slot through netIndex, so it is only valid after buildIndex.
 */
package com.ralsaria.pflotsh.library_a;

//----------------------------------------------------------------------------------------------------
// C L A S S    C O L O R Q U A N T I Z E R
//----------------------------------------------------------------------------------------------------
class ColorQuantizer {

    //----------------------------------------------------------------------------------------------------
    // M E M B E R  V A R I A B L E S
    //----------------------------------------------------------------------------------------------------
    protected int[][] network;                     // the network itself - [256][4]
    /**
     * Filled by buildIndex: for each green value 0..255, the sorted row where findNearestIndex
     * starts its search.
     */
    protected int[] netIndex = new int[256];       // for network lookup - really 256
    /**
     * Per-neuron state for selectWinner; neurons that keep winning get a negative bias, which
     * raises their biased distance.
     */
    protected int[] bias = new int[256];           // bias and freq arrays for learning
    protected int[] freq = new int[256];
    /**
     * radPower[m] is the pull on a neuron m rows from the winner, scaled so 262144 is a full step;
     * only entries below the current radius are used.
     */
    protected int[] radPower = new int[32];        // radpower for precomputation
    protected byte[] pixels;
    protected int pixelLength;
    /**
     * Every samplingFactor-th pixel is sampled; learn forces this to 1 for short inputs.
     */
    protected int samplingFactor;
    /**
     * Divisor for the learning-rate decay, set in learn from samplingFactor.
     */
    protected int alphaDecay;                      // alpha decrease factor


    //----------------------------------------------------------------------------------------------------
    // C O N S T R U C T O R
    //----------------------------------------------------------------------------------------------------
    /**
     Quantize the given pixel array
     @param pixels byte-array, packed in rgb and rgb and rgb ... for each stats.
     @param pixelLength length of the pixel-Array
     @param samplingFactor the sampling factor
     */
    public ColorQuantizer(byte[] pixels, int pixelLength, int samplingFactor) {
        this.pixels        = pixels;
        this.pixelLength   = pixelLength;
        this.samplingFactor = samplingFactor;
        network            = new int[256][];
        for (int iii = 0; iii < 256; iii++) {
            network[iii] = new int[4];
            // Neuron i starts as gray level i in the training scale, i*16, so 0..4080, which
            // matches the samples learn shifts left by 4.
            int gray = ((iii << 12) / 256);
            network[iii][0] = network[iii][1] = network[iii][2] = gray;
            // Equal frequency and zero bias mean the first samples are won by plain distance;
            // column 3 stays 0 until unbiasNetwork numbers the rows.
            freq[iii] = (256);
            bias[iii] = 0;
        }
    }

    //----------------------------------------------------------------------------------------------------
    /**
     Move adjacent neurons by precomputed alpha*(1-((i-j)^2/[r]^2)) in radPower[|i-j|]
     @param radius the radius
     @param winner the winning neuron
     @param red red-value
     @param green green-value
     @param blue blue-value
     */
    protected void alterNeighbours(int radius, int winner, int red, int green, int blue){

        // Clamping to -1 and 256 makes the exclusive tests k > lo and j < hi stop at rows 0 and
        // 255. Example: radius 3 and winner 10 give lo 7 and hi 13, so rows 11 and 9 move with
        // radPower[1], then rows 12 and 8 with radPower[2].
        int lo = winner - radius;
        if (lo < -1) lo = -1;
        int hi = winner + radius;
        if (hi > 256) hi = 256;

        int j = winner+1;
        int k = winner-1;
        int m = 1;
        int a;
        // Walks outward on both sides at once, so m is the distance from the winner and both rows
        // at that distance get the same weight.
        while (j < hi || k > lo) {

            a = radPower[m++];
            if (j < hi) {
                int[] p = network[j++];
                try {
                    // Moves each channel by a/262144 of its gap to the sample; at full rate and
                    // radius 32, radPower[1] is 261120, nearly a full step.
                    p[0] = p[0] - (a * (p[0] - red))/262144;
                    p[1] = p[1] - (a * (p[1] - green))/262144;
                    p[2] = p[2] - (a * (p[2] - blue))/262144;
                } catch (Exception e) {}
            }

            if (k > lo) {
                int[] p = network[k--];
                try{
                    p[0] = p[0] - (a * (p[0] - red))/262144;
                    p[1] = p[1] - (a * (p[1] - green))/262144;
                    p[2] = p[2] - (a * (p[2] - blue))/262144;
                } catch (Exception e) {}
            }
        }
    }

    //----------------------------------------------------------------------------------------------------
    /**
     Move neuron i towards biased ( by factor alpha) pixel
     @param alpha the alpha factor
     @param winner the neuron to move
     @param red the red value
     @param green the green value
     @param blue the blue value
     */
    protected void alterSingle(int alpha, int winner, int red, int green, int blue) {
        // alpha/1024 is the step fraction: with alpha 512, a channel at 1000 and a sample at 2000
        // moves to 1500; with 1024 it lands on the sample.
        int[] n = network[winner];           // alter hit neuron
        n[0] -= (alpha * (n[0] - red)) / 1024;
        n[1] -= (alpha * (n[1] - green)) / 1024;
        n[2] -= (alpha * (n[2] - blue)) / 1024;
    }


    //----------------------------------------------------------------------------------------------------
    /**
     Get the ColorMap (palette) of the image after quantisation.

     <br>The Colormap is a byte-Array of R-G-B triplets (suitable for
     usage in a .gif or .tiff file for instance).
     @return a palette-array with 3*256 entries, packed in r-g-b and r-g-b ...
     */
    public byte[] getColorMap() {                              // put color map into r, g, b arrays
        byte[] colorMap = new byte[768];
        int[] index = new int[256];
        // Column 3 holds the neuron number set by unbiasNetwork; inverting it makes slot n the
        // colour of neuron n even after buildIndex reordered the rows, so indexes from
        // findNearestIndex match this palette. unbiasNetwork must have run first.
        for (int i = 0; i < 256; i++) {
            index[network[i][3]] = i;
        }
        int k = 0, row, j;
        for (int i = 0; i < 256; i++) {
            row = index[i];
            j = network[row][0];
            // The byte cast keeps the low 8 bits, so 128..255 read as negative in Java but keep
            // the right bit pattern.
            colorMap[k++] = ((byte)j);
            j = network[row][1];
            colorMap[k++] = ((byte)j);
            j = network[row][2];
            colorMap[k++] = ((byte)j);
        }
        return colorMap;
    }


    //----------------------------------------------------------------------------------------------------
    /**
     Search for biased RGB values

     @param red the R-value
     @param green the G-value
     @param blue the B-value
     @return the winner
     */
    protected int selectWinner(int red, int green, int blue) {
        // Tracks two winners: bPos by plain Manhattan distance and bBiasPos by distance minus
        // bias; the biased one is returned while the plain one is rewarded.
        int dist, biasedDist, bestDist = Integer.MAX_VALUE, bBiasDist = Integer.MAX_VALUE, bPos = -1, bBiasPos = -1;


        int[] p;
        for (int i = 0; i < 256; i++) {
            p    = network[i];
            dist = p[0] - red; if (dist < 0) dist = -dist;
            int a = p[1] - green; if (a < 0) a = -a;
            dist += a;
            a = p[2] - blue; if (a < 0) a = -a;
            dist += a;
            // bestDist starts at Integer.MAX_VALUE, so row 0 always sets bPos and it is never -1 after
            // the loop.
            if (dist < bestDist) {bestDist = dist; bPos = i;}
            // bias>>12 turns the stored bias into distance units; a bias of -65536 adds 16 to that
            // neuron's biased distance.
            biasedDist = dist - (bias[i]>>(12));
            if (biasedDist < bBiasDist) {bBiasDist = biasedDist; bBiasPos = i;}
            // Each neuron loses freq/1024, and that amount times 1024 is added to its bias, so
            // neurons that stop winning regain a chance. With the initial freq of 256 the shift
            // yields 0, so nothing changes until freq reaches 1024.
            int betaFreq = (freq[i] >> (10));
            freq[i] -= betaFreq;
            bias[i] += (betaFreq << (10));
        }
        // The plain nearest neuron gains frequency and loses bias, steering later samples toward
        // less-used neurons.
        freq[bPos] += (64);
        bias[bPos] -= (65536);
        return(bBiasPos);
    }


    //----------------------------------------------------------------------------------------------------
    /**
     Builds a color map-index netIndex[] to locate the color

     <br>in the palette quickly.
     */
    public void buildIndex() {
        int[] p;
        int previousCol = 0, startPos = 0;
        // Selection sort on green (column 1), swapping whole rows including column 3 so each row
        // keeps its neuron number.
        for (int i = 0; i < 256; i++) {
            p = network[i];
            int smallPos = i, smallValue = p[1], rowGreen;
            for (int j = i+1; j < 256; j++) {
                rowGreen = network[j][1];
                if (rowGreen < smallValue) {smallPos = j; smallValue = rowGreen;}
            }
            int[] q  = network[smallPos];
            if (i != smallPos) {
                int a = p[0];  p[0] = q[0]; q[0] = a;
                a = p[1];  p[1] = q[1]; q[1] = a;
                a = p[2];  p[2] = q[2]; q[2] = a;
                a = p[3];  p[3] = q[3]; q[3] = a;
            }
            // fill the index for the green values up to smallValue
            if (smallValue != previousCol) {
                netIndex[previousCol] = (startPos + i)>>1;
                for (int j = previousCol + 1; j < smallValue; j++) netIndex[j] = i;
                previousCol   = smallValue;
                startPos = i;
            }
        }
        // Closes the last run and points all higher greens at the last row.
        netIndex[previousCol] = (startPos + 255)>>1;
        for (int j = previousCol+1; j < 256; j++) netIndex[j] = 255;
    }

    //----------------------------------------------------------------------------------------------------
    /**
     Main Learning Loop
     */
    public void learn() {
        int i;
        int step;

        // Inputs shorter than 1509 bytes are sampled in full.
        if (pixelLength < 1509)     {samplingFactor = 1;}
        // Example: samplingFactor 10 gives alphaDecay 33, so the rate drops by about 1/33 at each decay
        // step.
        alphaDecay = (30 + ((samplingFactor - 1) / 3));
        byte[] p = pixels;
        int pix = 0;
        int lim = pixelLength;
        // For 300000 bytes and factor 10, count is 10000 samples, with a decay step every delta =
        // 100 samples.
        int count = lim / (3 * samplingFactor);
        int delta = (count / 100);
        int radius = 32;
        // Initial weights use the full rate 1024: radPower[0] is 262144 and radPower[16] is
        // 1024*192 = 196608.
        for (int m = 0; m < radius; m++) {
            radPower[m] = 1024 * (((radius * radius - m * m) * 256) / (radius * radius));
        }

        // The step is 3 times the first of 499, 491 and 487 that does not divide the length, else
        // 1509. It is always a multiple of 3, so pix stays on an R byte while pixelLength is a
        // multiple of 3.
        if (lim < 1509) {
            step = 3;
        } else if (lim % 499 != 0) {
            step = (3 * 499);
        } else if (lim % 491 != 0) {
            step = (3 * 491);
        } else if (lim % 487 != 0) {
            step = (3 * 487);
        } else {
            step = 1509;
        }

        i = 0;
        // rad holds the radius with 6 fractional bits: 32*64 = 2048, so the first decay gives 1980
        // and radius 30.
        int rad = radius * 64;
        int alph = 1024;
        while (i < count) {

            // Bytes are read unsigned and shifted left by 4 to match the neuron scale 0..4080.
            int red   = (p[pix    ] & 0xFF)<<4;
            int green = (p[pix + 1] & 0xFF)<<4;
            int blue  = (p[pix + 2] & 0xFF)<<4;
            int winner = selectWinner(red, green, blue);

            alterSingle(alph, winner, red, green, blue);
            if (radius != 0) alterNeighbours(radius, winner, red, green, blue);   // alter neighbours

            pix += step;
            // The step never exceeds lim, so one subtraction brings pix back into range.
            if (pix >= lim) pix -= pixelLength;


            i++;
            // With fewer than 100 samples delta is 0; forcing 1 avoids a modulo by zero and decays
            // after every sample.
            if (delta == 0) delta = 1;
            if (i % delta == 0) {
                alph -= alph / alphaDecay;
                rad  -= rad / 30;
                radius = rad >> 6;
                // A radius of 1 would move no neighbours anyway, so it becomes 0 and
                // alterNeighbours is skipped from then on.
                if (radius <= 1) radius = 0;
                int m = 0;
                while (m < radius) {
                    // Weights are rebuilt from the decayed rate alph, so neighbour pulls shrink
                    // with both the rate and the radius.
                    radPower[m] = alph * (((radius*radius - m*m) * 256)/(radius*radius));
                    m++;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------
    /**
     Search for the closest color in the map


     @param red red value
     @param green green value
     @param blue blue value
     @return index into the palette, representing the closest color
     */
    public int findNearestIndex(int red, int green, int blue) {
        int bestIndex = -1;
        int i, j, dist, a, b;
        // start at netIndex[green] and search
        // slowly diverging up and down.
        i = netIndex[green];        // index on green
        j = i-1;                    // start at netIndex[green] and go outwards
        // 1000 is above the largest possible distance 3*255 = 765, so the first row checked always
        // becomes the best; green must be 0..255 because it indexes netIndex.
        int smallestDist = 1000;
        while ((i < 256) || (j >= 0)) {
            if (i < 256) {
                int[] p = network[i];
                dist = p[1] - green;
                // Rows are sorted by green, so once the green gap alone reaches the best distance
                // no row further up can win, and this direction stops.
                if (dist >= smallestDist) {i = 256;} else {
                    i++;
                    if (dist < 0) dist = -dist;
                    a = p[0] - red; if (a < 0) a = -a;
                    dist += a;
                    // Blue is only added while the partial sum can still beat the best.
                    if (dist < smallestDist) {
                        b = p[2] - blue; if (b < 0) b = -b;
                        dist += b;
                        if (dist < smallestDist) {
                            smallestDist = dist;
                            // p[3] is the neuron number, which is the palette slot in getColorMap,
                            // not the sorted row position.
                            bestIndex = p[3];
                        }
                    }
                }
            }
            if (j >= 0) {
                int[] p = network[j];
                dist = green - p[1];
                // The same cut-off for the downward direction.
                if (dist >= smallestDist) {j = -1;} else {
                    j--;
                    if (dist < 0) dist = -dist;
                    a = p[0] - red; if (a < 0) a = -a;
                    dist += a;
                    if (dist < smallestDist) {
                        b = p[2] - blue; if (b < 0) b = -b;
                        dist += b;
                        if (dist < smallestDist) {smallestDist = dist; bestIndex = p[3];}
                    }
                }
            }
        }
        return bestIndex;
    }

    //----------------------------------------------------------------------------------------------------
    /**
     Quantize the given pixel array

     @return the color map of the quantized pixels
     */
    public byte[] quantize () {
        // The order is required: unbiasNetwork sets column 3 and the 0..255 range that buildIndex
        // and getColorMap rely on.
        learn();
        unbiasNetwork();
        buildIndex();
        return getColorMap();
    }

    //----------------------------------------------------------------------------------------------------
    /**
     Unbias network to give color byte values 0...255
     */
    public void unbiasNetwork() {
        for (int i = 0; i < 256; i++) {
            // Shifting right by 4 maps the 0..4080 training scale back to 0..255.
            network[i][0] >>= 4;
            network[i][1] >>= 4;
            network[i][2] >>= 4;
            // Recorded before buildIndex reorders rows, so it stays the neuron's palette slot.
            network[i][3] = i;   // record colour no
        }
    }

}
